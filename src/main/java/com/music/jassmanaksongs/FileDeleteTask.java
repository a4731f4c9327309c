/*
 * Deletes each given path on the AsyncTask worker thread and hands the combined outcome to an
 * optional callback on the main thread; the caller constructs it with that callback and then calls
 * execute with the paths.
 */
package com.music.jassmanaksongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every delete worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths)
        {
            // &= does not short-circuit, so the remaining paths are still tried after a failed
            // delete; with no paths at all the result stays true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null)
        {
            callback.onDeleteResult(result);
        }
    }
}
