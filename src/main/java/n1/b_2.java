package n1;

import a1.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import o1.j_2;

import s0.h_2;
import s0.m_2;
import s0.o_2;
import s0.q_2;
import s0.r_2;
import s0.s_2;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class b_2 implements o_2 {
    /**
     * Builds one result per detected symbol; the multiple flag is passed to the detector. Each
     * point array is read at indexes 0 to 7.
     */
    private static q_2[] c(s0.c_2 image, Map hints, boolean multiple) throws s0.d_2, h_2, m_2 {
        List<q_2> results = new ArrayList<>();
        q1.b_2 detectorResult = q1.a_2.c(image, hints, multiple);
        for (s_2[] ResultPoints : (List<s_2[]>) detectorResult.b()) {
            // Points 4 to 7 go to the decoder as they are; f and d derive the lower and upper
            // bounds passed with them from all eight points.
            e_2 decoderResult = j_2.i(detectorResult.a(), ResultPoints[4], ResultPoints[5], ResultPoints[6], ResultPoints[7], f(ResultPoints), d(ResultPoints));
            q_2 result = new q_2(decoderResult.h(), decoderResult.e(), ResultPoints, s0.a_2.PDF_417);
            result.h(r_2.ERROR_CORRECTION_LEVEL, decoderResult.b());
            c_2 pdf417Result = (c_2) decoderResult.d();
            if (pdf417Result != null) {
                result.h(r_2.PDF417_EXTRA_METADATA, pdf417Result);
            }
            results.add(result);
        }
        return (q_2[]) results.toArray(new q_2[results.size()]);
    }

    private static int d(s_2[] resultPoints) {
        // Takes the largest of four distances. The pairs (6,2) and (7,3) count at 17/18, so a
        // distance of 36 becomes 34.
        return Math.max(Math.max(e(resultPoints[0], resultPoints[4]), (e(resultPoints[6], resultPoints[2]) * 17) / 18), Math.max(e(resultPoints[1], resultPoints[5]), (e(resultPoints[7], resultPoints[3]) * 17) / 18));
    }

    private static int e(s_2 resultPointA, s_2 resultPointB) {
        // A missing point gives 0, which cannot raise the maximum in d.
        if (resultPointA == null || resultPointB == null) {
            return 0;
        }
        return (int) Math.abs(resultPointA.c() - resultPointB.c());
    }

    private static int f(s_2[] resultPoints) {
        // Mirror of d using the minimum, with the same 17/18 scaling on the pairs (6,2) and (7,3).
        return Math.min(Math.min(g(resultPoints[0], resultPoints[4]), (g(resultPoints[6], resultPoints[2]) * 17) / 18), Math.min(g(resultPoints[1], resultPoints[5]), (g(resultPoints[7], resultPoints[3]) * 17) / 18));
    }

    private static int g(s_2 resultPointA, s_2 resultPointB) {
        // A missing point gives Integer.MAX_VALUE, the opposite of e.
        if (resultPointA == null || resultPointB == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(resultPointA.c() - resultPointB.c());
    }

    @Override
    public void reset() {
    }

    @Override
    public q_2 a(s0.c_2 image, Map hints) throws s0.d_2, h_2, m_2 {
        q_2[] result = c(image, hints, false);
        // In single mode, an empty result or a null first entry becomes the m_2 exception instead
        // of a null return.
        if (result == null || result.length == 0 || result[0] == null) {
            throw m_2.a();
        }
        return result[0];
    }

    @Override
    public q_2 b(s0.c_2 image) throws s0.d_2, h_2, m_2 {
        return a(image, null);
    }
}
