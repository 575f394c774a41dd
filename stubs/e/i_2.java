// Stand-in for the AndroidX activity base class and its document-picker launcher.
package e;

import android.app.Activity;
import android.content.Intent;

public class i_2 extends Activity {
    public static final int PICK_DOCUMENT = 1;

    public final class Launcher {
        public void launch(String[] types) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, types), PICK_DOCUMENT);
        }
    }
}
