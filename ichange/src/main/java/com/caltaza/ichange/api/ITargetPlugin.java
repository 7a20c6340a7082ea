package com.caltaza.ichange.api;

import com.caltaza.common.config.nodes.IChange;
import com.caltaza.common.exception.Ex;

import java.io.InputStream;

/**
 * 定义数据目标插件接口: processes the data that arrives for its type.
 */
public interface ITargetPlugin
{
    /**
     * Binds the plugin to the main object, its change type and the source plugin of that type.
     */
    public void init(IChangeMain dataMain, IChangeType type,
                  ISourcePlugin sourcePlugin) throws Ex;

    public void config(IChange ichange) throws Ex;

    /**
     * The ways of processing the plugin takes, the first is used: 1 by stream, 2 by file.
     */
    public int[] getCapabilities();

    /**
     * Called when the first capability is 2, with the file the data was written to. A successful
     * returned status gets the file deleted or renamed, and a failed one gets it renamed to
     * ".recover".
     */
    public DataAttributes process(String type, DataAttributes params, String fileName) throws Ex;

    /**
     * Called when the first capability is 1, with the request stream itself.
     */
    public DataAttributes process(String type, DataAttributes params, InputStream in) throws Ex;
}
