/*
 * Walks folders in a list dialog. open re-lists the current folder, a row click calls open again,
 * and OK reports the current folder to the Result. folders and the adapter are filled in the same
 * order, so a row's position indexes its File.
 */
package net.eldenix.arthdr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that walks the folders from startDir and hands the chosen one to the Result on OK.
 */
public class DialogChooseDirectory implements AdapterView.OnItemClickListener {
    public interface Result {
        void onChooseDirectory(String dir);
    }

    /**
     * Entry i is the folder shown as adapter row i.
     */
    final List<File> folders = new ArrayList<File>();
    final ArrayAdapter<String> adapter;
    final AlertDialog dialog;
    /**
     * The folder on show, canonical when that resolves; OK returns its path.
     */
    File current;

    public DialogChooseDirectory(Context context, final Result result, String startDir, int titleId) {
        // A folder that does not exist starts from its nearest existing parent.
        File dir = new File(startDir);
        // Stops at the root, whose parent is null. For a saved path .../pictures/missing/deeper
        // where only pictures exists, the dialog opens at pictures.
        while (!dir.isDirectory() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        dialog = new AlertDialog.Builder(context)
            .setTitle(titleId)
            .setMessage(startDir)
            .setView(list)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    result.onChooseDirectory(current.getPath());
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        // The folder is listed before show, so the first view already shows the resolved folder
        // instead of startDir.
        open(dir);
        dialog.show();
    }

    void open(File dir) {
        try {
            // The canonical form drops . and .. segments, so the path stored on OK is normalized;
            // if it fails, the absolute path is used.
            current = dir.getCanonicalFile();
        } catch (IOException e) {
            current = dir.getAbsoluteFile();
        }
        folders.clear();
        adapter.clear();
        // The ".." row exists only below the root and is always row 0; the first subfolder is then
        // row 1.
        if (current.getParentFile() != null) {
            folders.add(current.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for an unreadable folder, and the list then holds only "..".
        File[] subs = current.listFiles();
        if (subs != null) {
            // Sorted by path; plain files are left out.
            Arrays.sort(subs);
            for (File f : subs) {
                if (f.isDirectory()) {
                    folders.add(f);
                    adapter.add(f.getName() + "/");
                }
            }
        }
        dialog.setMessage(current.getPath());
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        open(folders.get(position));
    }
}
