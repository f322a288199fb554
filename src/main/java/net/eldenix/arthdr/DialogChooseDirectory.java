package net.eldenix.arthdr;
import android.content.Context;
// SKELETON
public class DialogChooseDirectory {
    public interface Result { void onChooseDirectory(String dir); }
    public DialogChooseDirectory(Context context, Result result, String startDir, int titleId) {}
}
