package com.caltaza.ichange.main;

import com.caltaza.common.exception.E;
import com.caltaza.common.i18n.Message;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.main.exception.XChange;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class ChangeControlRequest extends ChangeRequest {
    public ChangeControlRequest(HttpServletRequest req) throws XChange {
        setRequestType("CHANGECONTROLPOST");

        m_strControlCommand = req.getHeader("CHANGECONTROLTYPE");
        if (m_strControlCommand == null) {
            m_strControlCommand = "";
        }
        m_strControlCommand = m_strControlCommand.trim();
        if (m_strControlCommand.length() == 0) {
            throw (XChange) new XChange().set(E.E_Unknown, null, new Message("Command is missing in control request."));
        }
        // A testnetwork command whose type is not "platform" (compared ignoring case) falls
        // through and is checked like any other command.
        if (m_strControlCommand.equalsIgnoreCase(Str_TestNetwork)) {
            m_strCollectionType = req.getHeader("CHANGETYPE");
            if (Str_Platform.equalsIgnoreCase(m_strCollectionType)) {
                isTestNetWork = true;
                return;
            }
        }

        // For ServiceConfig and getstatus the collection type stays null unless the testnetwork
        // branch above already read it.
        if (!m_strControlCommand.equalsIgnoreCase(STR_ServiceData_Config) && !m_strControlCommand.equalsIgnoreCase(Str_GetStatus)) {
            m_strCollectionType = req.getHeader("CHANGETYPE");
            if (m_strCollectionType == null) {
                m_strCollectionType = "";
            }
            m_strCollectionType = m_strCollectionType.trim();
            if (m_strCollectionType.length() == 0) {
                throw (XChange) new XChange().set(E.E_Unknown, null, new Message("change type is missing in control request."));
            }
        }

        InputStream is = null;
        try {
            is = req.getInputStream();
        } catch (IOException e) {
            throw (XChange) new XChange().set(E.E_IOException, new Message("Read Request Stream error."));
        }

        // getstatus bodies are still parsed as properties here, even though they carry no change
        // type.
        if (!m_strControlCommand.equalsIgnoreCase(STR_ServiceData_Config)) {
            try {
                m_props.load(is);
            } catch (IOException e) {
                throw (XChange) new XChange().set(E.E_IOException, e, new Message("Failed to load properties."));
            }
        } else {
            if (!req.getRemoteAddr().equalsIgnoreCase("127.0.0.1")) {
                throw (XChange) new XChange().set(E.E_OperationFailed, new Message("this request is invalid."));
            }
            m_isFile = is;
        }
    }

    public String getControlCommand() {
        return m_strControlCommand;
    }

    public String getCollectionType() {
        return m_strCollectionType;
    }

    public DataAttributes getProps() {
        return m_props;
    }

    public InputStream getInputStream() {
        return m_isFile;
    }

    private String m_strControlCommand = null;
    private String m_strCollectionType = null;

    /**
     * Commands are matched with equalsIgnoreCase, so the mixed-case values "testConfig" and
     * "ServiceConfig" match headers in any case.
     */
    public static final String Str_Start = "start";
    public static final String Str_Stop = "stop";
    public static final String Str_Connect = "connect";
    public static final String Str_Disconnect = "disconnect";
    public static final String Str_GetStatus = "getstatus";
    public static final String Str_ControlWrite = "controlwrite";
    public static final String Str_TestNetwork = "testnetwork";
    public static final String Str_TestConfig = "testConfig";
    public static final String STR_ServiceData_Config = "ServiceConfig";
    /**
     * This file compares it ignoring case, but ChangeDataReceiver.receiveControl compares the
     * collection type to it with exact equals.
     */
    public static final String Str_Platform = "platform";

    public boolean isTestNetWork() {
        return isTestNetWork;
    }

    private boolean isTestNetWork = false;

    private DataAttributes m_props = new DataAttributes();
    private InputStream m_isFile = null;

}
