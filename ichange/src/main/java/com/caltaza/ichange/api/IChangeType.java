package com.caltaza.ichange.api;

/**
 * Identifies a change type by the string that getType returns.
 */
public interface IChangeType {

    String getType();
}
