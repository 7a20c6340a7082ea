package com.caltaza.ichange.api;

/**
 * 数据处理结果状态
 */
public enum Status
{
	S_Success, S_Success_TargetProcess, S_Faild;

	public boolean isSuccess()
	{
		// S_Success_TargetProcess also counts as success. Only S_Faild fails.
		return this != S_Faild;
	}
}
