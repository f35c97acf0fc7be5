package app.util;

import app.core.AppContext;
import app.core.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class FileAssetHelper {
	/** extrahiert eine Assets-File und kopiert sie nach aFilenameDest
	 * @param aFilename : Name des Assets, ein führendes "/" wird entfernt
	 * @param aFilenameDest : Datei mit Path, in die das Asset kopiert werden soll
	 * @return absoluter Pfad der Zieldatei, leer bei Fehler */
	public static String extractAssetFile(final String aFilename, final String aFilenameDest)
	{
		File wFileDest = new File(aFilenameDest);
		// An existing destination is deleted before copying. If the copy then fails, the old file
		// is gone and "" is returned.
		if(wFileDest.exists()) {
			wFileDest.delete();
		}
		// eventuelles führendes "/" entfernen
		String assetName = aFilename;
		if(assetName.startsWith("/")) {
			assetName = assetName.substring(1, assetName.length());
		}

		try {
			InputStream wInputStream = AppContext.getInstance().getContext().getAssets().open(assetName);
			// The asset is read whole into memory before the destination file is written.
			ByteArrayOutputStream wContent = new ByteArrayOutputStream();
			byte[] wChunk = new byte[8192];
			int wCount;
			while((wCount = wInputStream.read(wChunk)) != -1) {
				wContent.write(wChunk, 0, wCount);
			}
			byte[] buffer = wContent.toByteArray();
			wInputStream.close();
			FileOutputStream fos = new FileOutputStream(wFileDest);
			fos.write(buffer);
			fos.close();
		
		} catch(Exception e) {
			// Every failure is logged and reported as "", so callers must check for an empty path.
			AppLog.errorTagged("Speedy", "FileAssetHelper.extractAssetFile: exception " +e.getClass().toString()+ " when extracting asset file " + assetName +". "+ e.getMessage());
			return "";
		}
		return wFileDest.getAbsolutePath();
	}	
}
