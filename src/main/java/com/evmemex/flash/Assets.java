/*
 * Copies the top-level asset directory "tenyears" recursively to external storage on a background
 * thread, then notifies a caller's Handler. Copy first runs checkVersionCode, which sets isUpdata
 * when the stored version code is lower than the installed one. copyFile uses that flag to decide
 * whether existing files are overwritten. The asset manager and the shared buffer are set up in
 * Copy before any copy method runs. A ".nomedia" file is added to the copied directory.
 */
package com.evmemex.flash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets
{
    /**
     * SharedPreferences key that stores the last version code for which assets were refreshed.
     */
    private static final String versionCodeRecord = "versionCode";
    @SuppressLint("SdCardPath")
    private static final String workPath = "/sdcard/";

    private AssetManager mAmanager = null;
    /**
     * One 64 KiB buffer shared by every copyFile call; it is allocated in Copy.
     */
    private byte[] tmpBuf;

    private Context mContext;
    private boolean isUpdata;
    private Handler goHandler;

    public Assets(Context c)
    {
        mContext = c;
    }

    private void copyFile(String fileName) throws IOException
    {
        File outFile = new File(workPath, fileName);
        // An existing non-empty file is kept unless the version changed, so an empty file left by
        // an interrupted copy is rewritten.
        if (outFile.exists() && !isUpdata && (outFile.length() > 0))
            return;

        // Creates the parent directories for nested asset paths such as "tenyears/img/a.png".
        int i = fileName.lastIndexOf("/") ;
        if(i >=0 )
        {
            File fp = new File(workPath, fileName.substring(0, i));
            if( !fp.exists() )
                fp.mkdirs();
        }

        InputStream in = mAmanager.open(fileName);
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(outFile);

            int read;
            // Reads until the stream returns zero or -1 and writes only the bytes actually read.
            while ((read = in.read(tmpBuf)) > 0)
            {
                out.write(tmpBuf, 0, read);
            }

            out.flush();
        }
        finally
        {
            in.close();
            if (out != null)
                out.close();
        }
    }

    private void copyDirRecursive(String dirName) throws IOException
    {
        File path = new File(workPath, dirName);
        if (!path.exists())
        {
            path.mkdirs();
        }

        String[] files;
        // Asset paths are relative to the asset root, so the recursion builds each path with "/".
        files = mAmanager.list(dirName);
        for (int i = 0; i < files.length; i++) {
            if (isDirectory(files[i]))
                copyDirRecursive(dirName + "/" + files[i]);
            else
                copyFile(dirName + "/" + files[i]);
        }
    }

    private boolean isDirectory(String fileName)
    {
        // Decides by name alone: "tenyears" counts as a directory, but "a.png" and ".nomedia" do
        // not.
        return !fileName.startsWith(".") && (fileName.lastIndexOf(".") == -1);
    }

    private void checkVersionCode()
    {
        SharedPreferences p = mContext.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);
        // Defaults to 0, so on first launch any positive version code counts as an update.
        int oldCode = p.getInt(versionCodeRecord, 0);

        int nowCode = 0;
        PackageManager pm = mContext.getPackageManager();
        try
        {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            nowCode = pi.versionCode;
        }
        catch (NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // The new code is stored here, before the copy runs.
        if (nowCode > oldCode)
        {
            isUpdata = true;
            Editor e = p.edit();
            e.putInt(versionCodeRecord, nowCode);
            e.commit();
        }
        else
        {
            isUpdata = false;
        }
    }

    private void makeNoMedia(String dirName) throws IOException
    {
        File outFile = new File(workPath, dirName + "/" + ".nomedia");
        // An existing marker is left as is, so it is written only once.
        if( outFile.exists() )
            return;

        OutputStream out = new FileOutputStream(outFile);
        out.flush();
        out.close();
    }

    public void Copy(Handler handle)
    {
        goHandler = handle;
        // Runs the copy off the caller's thread; results arrive through the Handler as what 0 on
        // success, or what -1 with an error message string as obj.
        new Thread()
        {
            @Override
            public void run()
            {
                Global.Printf.println("Copy Assets Start .... ");
                checkVersionCode();
                mAmanager = mContext.getAssets();
                try
                {
                	tmpBuf = new byte[64*1024];
                	
                    String[] files = mAmanager.list("");

                    for (int i = 0; i < files.length; i++)
                    {
                        String file = files[i];
                        if (isDirectory(file))
                        {
                            // Only this one top-level directory is copied; other assets are
                            // skipped.
                            if (file.equals("tenyears"))
                            {
                                copyDirRecursive(file);
                                makeNoMedia(file);
                            }
                        }
                    }

                    Global.Printf.println("Copy Assets End");
                    goHandler.sendEmptyMessage(0);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    String errMsg = "资源初始化错误，请检查磁盘空间或重新安装！";
                    goHandler.sendMessage(goHandler.obtainMessage(-1, errMsg));
                }

            }
        }.start();

    }

}
