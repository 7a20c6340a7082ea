/*
 * Dispatches incoming data, control and proxy requests to the plugins of the named change type.
 * For data requests, the body goes to the shared file disposer when the type has no target plugin.
 * Otherwise the plugin's first capability selects file-based or stream-based processing. Most
 * failures are recorded as a failed status and message in the returned DataAttributes rather than
 * thrown. Control commands are handled at platform level or forwarded to the type's source plugin,
 * and fileProcess deletes or renames the temporary file after processing.
 */
package com.caltaza.ichange.main;

import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.api.ISourcePlugin;
import com.caltaza.ichange.api.ITargetPlugin;
import com.caltaza.ichange.api.Status;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.FileProcess;
import com.caltaza.ichange.main.utils.StringProcess;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Category;

public class ChangeDataReceiver {
    public ChangeDataReceiver() {
        m_cat = Category.getInstance("Ichange.platform.datareceiver");
    }

    /**
     * The root path is not read; calling this only marks the receiver as configured.
     */
    public void config(String rootPath) throws XChange {
        m_bConfigured = true;
    }

    public boolean configured() {
        return m_bConfigured;
    }

    public DataAttributes receiveData(ChangeDataRequest req) throws Ex {
        m_cat.debug("Starting to receive data.");

        ChangeConfigType tp = ChangeConfig.getType(req.getProperty("CHANGETYPE"));
        if (tp == null) {
            throw new XChange().set(EChange.E_UNKNOWN, new Message("Unknown Change Type"));
        }
        String strControlType = req.getProperty("CONTROLTYPE");
        String strRespURI = null;
        DataAttributes fp = req.getDataAttributes();
        // A request that carries a CONTROLTYPE property skips all processing and gets its own
        // attributes back unchanged.
        if (strControlType == null) {
            try {
                ITargetPlugin frp = null;
                if (tp.getFileReceivingProcessor() != null) {
                    frp = tp.getFileReceivingProcessor();
                }
                if (frp == null) {
                    ChangeConfig.s_fileDisposer.disposeFile(req.getInputStream(), fp, strRespURI);
                } else {
                    int[] caps = new int[0];
                    if (frp != null) {
                        caps = frp.getCapabilities();
                    }
                    int result = -1;
                    // Only caps[0] is consulted. An empty array or an unknown first value throws
                    // XChange, which the outer catch turns into a failed status instead of an
                    // exception.
                    if (caps.length < 1) {
                        throw new XChange().set(E.E_OperationError, new Message("There are no capabilities to choose."));
                    }
                    int cap = caps[0];
                    switch (cap) {
                        // write the stream to a file, then let the plugin process the file
                        case 2: {
                            // Capability 2: the body is written to a file first. On success the
                            // file is deleted when the type's deleteFile flag is set and renamed
                            // otherwise; on failure it is renamed with a ".recover" suffix.
                            String fn1 = ChangeConfig.s_fileDisposer.writeFile(req.getInputStream(), fp, false);
                            try {
                                m_cat.debug("result:" + result);
                                fp.putValue("CHANGETYPE", req.getProperty("CHANGETYPE"));
                                if (frp != null) {
                                    // The plugin returns the attributes that are used from here
                                    // on, so the success check below reads the status the plugin
                                    // set.
                                    fp = frp.process(req.getProperty("CHANGETYPE"), fp, fn1);
                                }
                                if (fp.getStatus().isSuccess())
                                {
                                    fp.setStatus(Status.S_Success_TargetProcess);
                                    fileProcess(new FileProcess(fn1, tp.m_deleteFile, false));
                                } else {
                                    // This failure is handled by the catch just below, which marks
                                    // the file for recovery and records the error on fp.
                                    throw new XChange().set(EChange.E_UNKNOWN, new Message("处理数据出错."));
                                }
                            } catch (Ex ex) {
                                fileProcess(new FileProcess(fn1, tp.m_deleteFile, true));
                                fp.setStatus(Status.S_Faild);
                                fp.setErrorMessage(ex.getMessage());
                                m_cat.error("File process faild :" + fn1, ex);
                            }
                            break;
                        }
                        // hand the stream directly to the plugin
                        case 1: {
                            try {
                                if (frp != null) {
                                    // Capability 1: the plugin reads the request stream directly,
                                    // so no temporary file is created or cleaned up.
                                    fp = frp.process(req.getProperty("CHANGETYPE"), fp, req.getInputStream());
                                }
                            } catch (Ex ex) {
                                fp.setStatus(Status.S_Faild);
                                fp.setErrorMessage(ex.getMessage());
                                m_cat.error("Data process faild of:" + req.getProperty("CHANGETYPE"), ex);
                            }
                            break;
                        }
                        default: {
                            throw new XChange().set(E.E_OperationError, new Message("Test the capabilities."));
                        }
                    }
                }
            } catch (Ex e) {
                fp.setStatus(Status.S_Faild);
                fp.setErrorMessage(e.getMessage());
            } catch (java.io.IOException e) {
                fp.setStatus(Status.S_Faild);
                fp.setErrorMessage(e.getMessage());
                m_cat.error("IOException.  Unable to call ITargetPlugin: " + e.getMessage());
                throw new XChange().set(E.E_IOException, new Message("Error calling ITargetPlugin:{0} ", e.getMessage()));
            }
        }
        return fp;
    }

    /**
     * ServiceConfig and getstatus are answered at platform level and return at once. For start,
     * the platform status is set first. When a non-platform type is named, its source plugin's
     * start, stop or control result then replaces that status. Types without a source plugin
     * return the request properties unchanged.
     */
    public DataAttributes receiveControl(ChangeControlRequest req) throws Ex {
        String command = req.getControlCommand();
        DataAttributes fp = req.getProps();
        if (command.equalsIgnoreCase(ChangeControlRequest.STR_ServiceData_Config)) {
            ChangeServerImp.Initconfig(req.getInputStream());
            fp.setStatus(Status.S_Success);
            return fp;
        }
        if (command.equalsIgnoreCase(ChangeControlRequest.Str_GetStatus)) {
            fp.setResultData(ChangeConfig.s_datamain.getStatus().getDataInputStream());
            fp.setStatus(Status.S_Success);
            return fp;
        }
        if (command.equalsIgnoreCase(ChangeControlRequest.Str_Start)) {
            if (ChangeServerImp.startType()) {
                fp.setStatus(Status.S_Success);
            } else {
                fp.setStatus(Status.S_Faild);
            }
        }
        String collType = req.getCollectionType();
        if (collType != null) {
            // This is an exact, case-sensitive comparison with "platform"; any other spelling is
            // looked up as a change type name.
            if (!collType.equals(ChangeControlRequest.Str_Platform)) {
                ChangeConfigType tp = ChangeConfig.s_types.getType(collType);
                if (tp == null) {
                    throw new XChange().set(E.E_Unknown, null, new Message("Change type {0} is unknown.", collType));
                }

                ISourcePlugin ia = tp.getSourePlugin();
                if (ia != null) {
                    if (command.equalsIgnoreCase(ChangeControlRequest.Str_Start)) {
                        fp = ia.start(fp);
                    } else if (command.equalsIgnoreCase(ChangeControlRequest.Str_Stop)) {
                        fp = ia.stop();
                    } else {
                        fp = ia.control(command, req.getProps());
                    }
                }
            }
        }
        return fp;

    }

    /**
     * Forwards the body and attributes to the source plugin's externalData and returns its result;
     * an unknown type or a type without a source plugin throws XChange.
     */
    public DataAttributes receiveProxy(ChangeDataRequest req) throws Ex {
        ChangeConfigType tp = ChangeConfig.getType(req.getProperty("CHANGETYPE"));
        if (tp == null) {
            throw new XChange().set(EChange.E_UNKNOWN, new Message("Unknown Change Type"));
        }
        if (tp.getSourePlugin() == null) {
            throw new XChange().set(EChange.E_UNKNOWN, new Message("Change type {0} has no source plugin.", tp.m_strType));
        }
        return tp.getSourePlugin().externalData(req.getInputStream(), req.getDataAttributes());
    }

    private boolean fileProcess(FileProcess fp) {
        File file = new File(fp.getFileName());
        if (!fp.isRecover() && fp.isDelete() && file.exists()) {
            return file.delete();
        } else {
            boolean renameSuccess = false;
            String fileName = file.getAbsolutePath();
            if (!fp.isRecover()) {
                if (StringProcess.existSubString(fp.getFileName(), "@ChangeData@")) {
                    String path = StringProcess.getFirstSubString(fp.getFileName(), File.separator);
                    fileName = path + File.separator + StringProcess.getSubString(file.getName(), "_");
                }
                File destFile = new File(fileName);
                if (destFile.exists()) {
                    destFile.delete();
                }
                renameSuccess = file.renameTo(destFile);
            } else {
                fileName = file.getAbsolutePath() + ".recover";
                File destFile = new File(fileName);
                if (destFile.exists()) {
                    destFile.delete();
                }
                renameSuccess = file.renameTo(destFile);
            }
            if (renameSuccess) {
                if (m_cat.isDebugEnabled()) {
                    m_cat.debug("Rename file :" + fileName + " is okay.");
                }
            } else {
                if (m_cat.isDebugEnabled()) {
                    m_cat.debug("Rename file :" + fileName + "is faild.");
                }
            }
            return renameSuccess;
        }
    }

    protected boolean m_bConfigured = false;
    private Category m_cat = null;

}
