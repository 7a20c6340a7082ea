/*
 * Provides the platform's service interface to applications: it sends pushed files and control
 * commands through the configured IDataDisposer to the channel URL, records per-type error status,
 * and reports network state. Every method reads static state held on ChangeConfig (disposer,
 * channel, type status set, network flag), so dispose and control rely on
 * ChangeServerImp.Initconfig having filled it first. When the disposer reports a network error,
 * both dispose and control clear the shared network flag before rethrowing, which is what
 * isNetWorkOkay later returns.
 */
package com.caltaza.ichange.main;

import com.caltaza.common.db.datasource.DatabaseSource;
import com.caltaza.common.exception.E;
import com.caltaza.common.exception.Ex;
import com.caltaza.common.i18n.Message;
import com.caltaza.common.logs.LogHelper;
import com.caltaza.common.logs.LogHelperFactory;
import com.caltaza.ichange.api.DataAttributes;
import com.caltaza.ichange.api.EChange;
import com.caltaza.ichange.api.EStatus;
import com.caltaza.ichange.api.IChangeMain;
import com.caltaza.ichange.api.IChangeType;
import com.caltaza.ichange.api.IDataDisposer;
import com.caltaza.ichange.main.exception.XChange;
import com.caltaza.ichange.main.utils.DbInfo;
import com.caltaza.ichange.main.utils.TypeStatus;
import com.caltaza.ichange.main.utils.TypeStatusSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** 
 * <p>Description: This is Main Class to implement the interface of the platform.  </p>
 */
public class ChangeMain implements IChangeMain {
	
	private static Logger m_cat = Logger.getLogger(ChangeMain.class);

	public DataAttributes dispose(IChangeType type, byte[] rdfile, DataAttributes props) throws Ex {
		// Wraps the array in a stream and delegates to the stream overload, so both overloads
		// share the same file-name, type and compression handling.
		return dispose(type, new ByteArrayInputStream(rdfile), props);
	}

	/**
	* 错误状态接口，设置应用启动出错时，返回信息错误代码，错误信息，并写入数据库相应状态表中.
	* 
	* @param type ，应用对象
	* @param status ，服务错误代码
	* @param internalInfo， 内部错误信息
	* @param persist， 是否失久状态信息
	* */
	public void setStatus(IChangeType type, EStatus status, String internalInfo, boolean persist) throws Ex {
		// Becomes true when the status carries no server-side name, meaning the code came from the
		// platform or database rather than the server.
		boolean bIsCode = false;

		// The shared status set is keyed by type name, so an existing entry for this type is
		// updated rather than duplicated.
		HashMap mapType = ChangeConfig.m_typeset.toMap();
		if (m_cat.isDebugEnabled()) {
			m_cat.debug("type:" + type.getType() + "status:" + status.getCode());
		}
		//平台网络能否配通标志
		String privatenetwork = System.getProperty("privatenetwork");
		// A missing property becomes empty so the upper-casing and the comparison below cannot
		// fail; any value other than "true" in any case counts as not a private network.
		if (privatenetwork == null) {
			privatenetwork = "";
		}
		privatenetwork = privatenetwork.toUpperCase();

		TypeStatus typestatus = (TypeStatus) mapType.get(type.getType());
		// An unknown type gets a fresh status object, which is added to the shared set at the end
		// of the method.
		if (typestatus == null) {
			typestatus = new TypeStatus();
		}
		typestatus.setName(type.getType());
		if (ChangeConfig.getType(type.getType()) != null) {
			typestatus.setDesc(ChangeConfig.getType(type.getType()).S_Desc);
		}

		// 包装错误信息,显示平台上和平台内的错误信息
		DbInfo dbinfo = new DbInfo();
		// 错误代码确定为从服务器返回的显示到管理台,平台或数据库返回的以平台状态码显示.
		// 参数status中从服务器返回的错误代码名称
		if (status.getDbName() != null) {
			dbinfo.setName(status.getDbName());
			bIsCode = false;
		} else {
			bIsCode = true;
		}

		// The numeric code is always recorded, whichever side the error came from.
		dbinfo.setCode(String.valueOf(status.getCode()));
		// 参数status中从服务器返回的错误信息
		if (status.getDbDesc() != null) {
			dbinfo.setDesc(status.getDbDesc());
		}

		// Caller-supplied detail wins; otherwise the status key's text is stored as the info.
		if (internalInfo != null) {
			dbinfo.setInfo(internalInfo);

		} else {
			dbinfo.setInfo(status.getKey().toString());
		}
		// 专网且为服务器返回的错误时设置为内部错误信息,否则设置为外部错误信息
		if (privatenetwork.equals("TRUE") && !bIsCode) {
			// Only a server-returned error on a private network goes to the internal slot; for
			// example, privatenetwork=true with no server name still lands in the external slot.
			typestatus.setInternalCodeAndInfo(dbinfo, persist);
		} else {
			typestatus.setExternalCodeAndInfo(dbinfo, persist);
		}
		if (bIsCode) {
			// Platform codes are also kept as the type's own code, with internalInfo passed as
			// given, which may be null here unlike the dbinfo info.
			typestatus.setTypeCodeAndInfo(String.valueOf(status.getCode()),
					internalInfo);
		}

		// 把应用状态MAP添加到错误代码集合中
		ChangeConfig.m_typeset.setTypeStatus(typestatus);
	}

	/**
	* 应用状态查询接口，返回平台上当前应用的状态信息. 当应用配置出错时，返回应用错误代码Key,错误信息
	* Info
	* 
	* @return TypeStatusSet
	* */
	public TypeStatusSet getStatus() throws Ex {
		// 返回该应用的状态集合
		return ChangeConfig.m_typeset;
	}

	public LogHelper createLogHelper() {
		return LogHelperFactory.createLogHelper();
	}

	public DatabaseSource findDataSource(String sourceName) {
		return ChangeConfig.findDataSource(sourceName);
	}

	/**
	* 平台调用应用提供的文件处理接口,完成文件PUSH传送接口功能.
	* 
	* @param type，应用对象
	* @param in，传输源文件
	* @param props，传输文件属性
	*/
	public DataAttributes dispose(IChangeType type, InputStream in, DataAttributes props) throws Ex {
		// Replaced by the disposer's result on success; it is only returned empty if the disposer
		// returns one.
		DataAttributes pds = new DataAttributes();
		String strType = type.getType();
		if (props == null) {
			// Keys are written into props below, so a null argument gets a fresh map; a non-null
			// map from the caller is modified in place.
			props = new DataAttributes();
		}

		IDataDisposer dd = ChangeConfig.s_fileDisposer;
		String strDestURL = ChangeConfig.s_channel.getUrl();

		// 源文件名为空时,重设文件名
		String filename = props.getValue("FILENAME");
		if (filename == null || filename.length() == 0) {
			// An absent or empty name becomes "temp_" followed by the current milliseconds and is
			// written back so the disposer sees it.
			long nTime = System.currentTimeMillis();
			filename = "temp_" + nTime;
			props.putValue("FILENAME", filename);
		}
		try {
			props.putValue("CHANGETYPE", strType);
			// The compression key is only added when compression is configured; otherwise whatever
			// the caller set is left untouched.
			if (ChangeConfig.m_bCompress) {
				props.putValue("COMPRESSION", "toCompress");
			}

			pds = dd.disposeFile(in, props, strDestURL);

		}//异常捕捉
		 catch (IOException ex) {
			 // I/O failures are rethrown as an unknown-kind XChange carrying the type name and the
			 // original message.
			 throw new XChange().set(
					EChange.E_UNKNOWN, new Message(
							"Failed in disposing push request of type {0}:{1} ",
							strType, ex.getMessage()));
		 }
		 catch (Ex ex) {
				// 为保证应用实时检测网络状况，检测到网络出错即关闭网络标志位
				if (ex.getErrcode().toInt() == EChange.E_NetWorkError.toInt()) {
					// Any later isNetWorkOkay call reports false until something else sets the
					// flag again.
					ChangeConfig.setNetWorkOk(false);
				}
				throw ex;
		 }
			return pds;
	}

	/**
	 * 平台网络是否正常
	 * @return boolean
	 */
	public boolean isNetWorkOkay() {
		if (m_cat.isDebugEnabled()) {
			m_cat.debug("platfrom network is okay:" + ChangeConfig.isNetWorkOk());
		}

		// Reports the shared flag that dispose and control clear on network errors.
		return ChangeConfig.isNetWorkOk();
	}
	
	/**
	 * 平台调用此接口，控制文件
	 * @param type，应用对象
	 * @param command，操作命令
	 * @param props，参数集合类
	 */
	public DataAttributes control(IChangeType type, String command, DataAttributes props) throws Ex {
		DataAttributes pds = new DataAttributes();
		String changetype = type.getType();
		
		IDataDisposer dd = ChangeConfig.s_fileDisposer;
		String strDestURL = ChangeConfig.s_channel.getUrl();

		//检测命令是否为空
		if (command == null || command.length() == 0) {
			// An empty command is rejected before any props are touched or the disposer is called.
			throw new XChange().set(E.E_InvalidArgument, null,
					new Message("Command is empty."));
		}
		if (props == null) {
			props = new DataAttributes();
		}

		// These keys overwrite any same-named values the caller put in props.
		props.putValue("CHANGECONTROLTYPE", command);
		props.putValue("CHANGETYPE", changetype);

		try {

			pds = dd.disposeControl(command, props, strDestURL);

		} catch (Ex ex) {
			// 为保证应用调用实时检测网络状况，检测到网络出错即关闭网络标志位
			if (ex.getErrcode().toInt() == EChange.E_NetWorkError.toInt()) {
				// Same network handling as dispose, so failed control calls also mark the network
				// down.
				ChangeConfig.setNetWorkOk(false);
			}
			throw ex;
		}

		return pds;
	}
}
