/*
 * Copies the file named in an image-save request into the shared pictures directory, keeping its
 * file name, and asks the media scanner to index the copy. It then sends Image_SaveImageRet under
 * the supply protocol. The reply carries the saved path on success, or an OperationFailed error
 * with the exception text when opening, reading or writing fails.
 */
package com.gallaria.image;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves an image file into the phone's pictures and answers Image_SaveImageRet with the request's id. */
public class CISImageSaver extends CISCustomSDK implements SupplyProtocol.ISupplyImageProtocol {
    private static final String TAG = "CISImageSaver";
    private static final String PROTOCOL = "com.gallaria.image";

    private Application m_app;

    @Override
    public void onCreate(Application app) {
        m_app = app;
        // Registering under com.gallaria.image routes that protocol's requests here, though the
        // answer goes out under SupplyProtocol.PROTOCOL.
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void Receive_Image_SaveImage(String filePath) {
        APIResult result;
        File source = new File(filePath);
        // A file already at that name in pictures is overwritten, since FileOutputStream truncates
        // it.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), source.getName());
        try (InputStream in = new FileInputStream(source)) {
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            MediaScannerConnection.scanFile(m_app, new String[]{target.getAbsolutePath()}, null, null);
            CISApplication.LogD(TAG, "saved " + target);
            result = APIResult.Success(target.getAbsolutePath());
        } catch (IOException e) {
            CISApplication.LogE(TAG, "cannot save " + filePath, e);
            result = APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), e.toString());
        }
        // Send messages otherwise get their own id, so this pairs the next one with the request's
        // id. The setting covers only that one message.
        CISApiDispatcher.SetNextSendMsgId(CISApiDispatcher.MsgCtx().MessageId);
        SupplyProtocol.Send_Image_SaveImageRet(result);
    }
}
