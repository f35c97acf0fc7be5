/*
 * Callback interface receiving a request code, a result code and a result Intent.
 */
package app.ui2;

import android.content.Intent;

public interface ActivityResultListener {

    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
