package com.caltaza.ichange.api;

import com.caltaza.common.config.nodes.IChange;
import com.caltaza.common.exception.Ex;

import java.io.InputStream;

/**
 * 定义数据源插件接口。
 */
public interface ISourcePlugin
{
    /**
     * Binds the plugin to the main object, its change type and the target plugin that receives its
     * data.
     */
    public void init(IChangeMain dataMain, IChangeType type,
                  ITargetPlugin targetPlugin) throws Ex;
    public DataAttributes start(DataAttributes params) throws Ex;

    /**
     * Counterpart of start; returns attributes describing the stop.
     */
    public DataAttributes stop() throws Ex;

    public DataAttributes control(String controlType, DataAttributes params) throws Ex;

    /**
     * Accepts data pushed in from outside, together with its attributes.
     */
    public DataAttributes externalData(InputStream in, DataAttributes params) throws Ex;

    public void config(IChange ichange) throws Ex;

    /**
     * Reports whether config has been applied.
     */
    public boolean configred() ;

}
