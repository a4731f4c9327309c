/*
 * Loops over each asset descriptor handed to the task in doInBackground, skipping null entries,
 * and closes each one it reaches.
 */
package com.music.jassmanaksongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled track through its asset descriptor, then closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors)
    {
        for (AssetFileDescriptor descriptor : descriptors)
        {
            if (descriptor == null)
            {
                continue;
            }

            // An IOException from one descriptor is only printed, so the loop still goes on to
            // close the descriptors after it.
            try
            {
                descriptor.getLength();
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }
}
