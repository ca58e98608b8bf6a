/*
 * Uploads an update package from the app's assets to the VX600 and tracks the version on each
 * side. Every step is an APP Link message to the updater ID with a 5000 ms timeout. The upload is
 * a state machine driven by the device's replies, which reach vmfUpdateProcess. uploadFiles opens
 * the next asset and sends its open command, and each reply then triggers a data chunk, a close
 * command or the next file, until onUpdateComplete is called. The listener must be set before
 * replies arrive, because it is called without a null check.
 */
package com.solralio.vmf;

import android.content.Context;

import com.solralio.vmf.api.VMF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VMFUpdate {
    private final String udpateZipFile      = "UPDATE.ZIP";
    private final String udpateZipP7SFile   = "UPDATE.ZIP.P7S";
    private final String udpateVerFile      = "UPDATE.VER";

    private String vx600UpdateVersion;
    private String availableUpdateVersion;

    private VMF.UpdateListener listener;

    private InputStream pFile;
    /**
     * iState is 0 when idle, 1 while chunks of the open file are sent, 2 when the file is fully
     * sent and a close is due, and 3 when the close was sent and the next file is due.
     */
    private int iState;

    private Context context;

    private TreeMap<String, String> filesToCopy;

    public VMFUpdate() {
    }

    public boolean vmfUpdateVersions() {
        byte[] szVersion = new byte[14];

        // Returns false while an upload is running. context must already have been set by
        // checkForUpdate or vmfUploadUpdateToVX600.
        if (iState != 0) {
            return false;
        }

        sendData("U".getBytes());

        availableUpdateVersion = null;
        try {
            InputStream pFile = context.getResources().getAssets().open(udpateVerFile);
            // The packaged version is the first 14 bytes of UPDATE.VER. A shorter read or a
            // missing file leaves it null, and true is still returned because the device query has
            // already gone out.
            if (pFile.read(szVersion, 0, 14) == 14) {
                availableUpdateVersion = new String(szVersion);
            }
            pFile.close();
        } catch (IOException e) {
        }

        return true;
    }

    public int checkForUpdate(Context ctxt) {
        int retValue;

        context = ctxt.getApplicationContext();

        // The result stays -1 until the device answers. Each such call sends a new query, and its
        // U1 reply sets vx600UpdateVersion in vmfUpdateProcess.
        if (vx600UpdateVersion == null) {
            vmfUpdateVersions();
            retValue = -1;
        }
        else if (availableUpdateVersion == null) {
            retValue = 0;
        }
        else if (availableUpdateVersion.equals(vx600UpdateVersion)) {
            retValue = 1;
        }
        else {
            retValue = 2;
        }
        return retValue;
    }

    public boolean vmfUpdateAvailable(Context ctxt) {
        try {
            String files[] = ctxt.getResources().getAssets().list("");
            List<String> theList = Arrays.asList(files);
            if (theList.contains(udpateZipFile) && theList.contains(udpateZipP7SFile) && theList.contains(udpateVerFile)) {
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    public boolean vmfUploadUpdateToVX600(Context ctxt) {
        context = ctxt.getApplicationContext();

        // The upload goes ahead if all three assets are listed. checkForUpdate runs only when they
        // are not, and a result of 2 then still lets the upload proceed.
        if ((vmfUpdateAvailable(ctxt) == false) && (checkForUpdate(ctxt) != 2)) {
            return false;
        }

        // pollFirstEntry takes the keys in sorted order, so UPDATE.ZIP goes before UPDATE.ZIP.P7S
        // because 'F' sorts before 'U'. Each key is the open command for the device, and each
        // value is the asset to read.
        filesToCopy = new TreeMap<String, String>();
        filesToCopy.put("OF:" + udpateZipFile, udpateZipFile);
        filesToCopy.put("O" + udpateZipP7SFile, udpateZipP7SFile);
        try {
            uploadFiles();
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    private void uploadFiles() throws IOException {
        Map.Entry<String, String> entry = filesToCopy.pollFirstEntry();

        if (entry != null) {
            pFile = context.getResources().getAssets().open(entry.getValue());
            iState = 1;
            sendData(entry.getKey().getBytes());
        }
        else {
            // When no file is left, the device version is cleared so the next checkForUpdate
            // queries it again.
            iState = 0;
            vx600UpdateVersion = null;
            listener.onUpdateComplete(false);
        }
    }

    public boolean vmfInstallUpdate() {
        sendData("R".getBytes());
        return true;
    }

    public boolean vmfUpdateProcess(Message messageIn) throws IOException {
        byte[] data = messageIn.getData();

        if (data == null) {
            return false;
        }

        //Look for U1xxxxxxxxxxxxxx
        if ((data.length == 16) && (new String(Arrays.copyOfRange(data, 0, 2)).equals("U1"))) {
            // A 16-byte reply that starts with U1 carries the device's 14-byte version, and it is
            // handled in any state.
            vx600UpdateVersion = new String(Arrays.copyOfRange(data, 2, data.length));
            listener.onUpdateVersionAvailable(vx600UpdateVersion, availableUpdateVersion);
            return true;
        }

        if (data.length < 2) {
            return false;
        }

        // Every reply must carry '1' as its second byte to advance. Any other reply ends the
        // upload: the open file is closed, the state goes back to idle, onUpdateComplete(true) is
        // called and false returned.
        if (data[1] != '1') {
            if (pFile != null) {
                pFile.close();
                pFile = null;
            }
            iState = 0;
            listener.onUpdateComplete(true);
            return false;
        }

        // Each data frame is 'A' followed by up to 1024 file bytes.
        data = new byte[1024 + 1];

        switch (iState) {
            case 1:
                data[0] = 'A';
                int iRc = pFile.read(data, 1, data.length - 1);
                // A read may return fewer bytes before the end of the file, so reading goes on
                // until the chunk is full or the file ends.
                int iMore;
                while (iRc > 0 && iRc < data.length - 1
                        && (iMore = pFile.read(data, 1 + iRc, data.length - 1 - iRc)) > 0) {
                    iRc += iMore;
                }
                // A short chunk marks the last one. A 2500-byte file goes out as frames of 1025,
                // 1025 and 453 bytes.
                if (iRc < data.length - 1) {
                    data = Arrays.copyOfRange(data, 0, iRc + 1);
                    iState = 2;
                }

                if (iRc != -1) {
                    sendData(data);
                    break;
                }
                // -1 means the previous chunk ended the file exactly: it is closed in this step.

            case 2:
                // After the file is closed, C tells the device it is done, and the device's reply
                // then starts the next file from state 3.
                iState = 3;
                pFile.close();
                pFile = null;
                sendData("C".getBytes());
                break;

            case 3:
                uploadFiles();
                break;

            default:
                // In state 0, a reply whose second byte is '1' is ignored and false is returned.
                return false;
        }

        return true;
    }

    private void sendData(byte[] data) {
        VMF.vmfAppLinkSend(Constants.VMF_UPDATER_ID, data, 5000L);
    }

    public void setUpdateListener(VMF.UpdateListener updateListener) {
        listener = updateListener;
    }

}
