/*
 * Four severity levels, ordered from Critical to Normal, each carrying an upper-case tag string.
 */
package com.elrora.data;

public enum LimitState {
    Critical("CRITICAL"),
    Substantial("SUBSTANTIAL"),
    Mild("MILD"),
    Normal("NORMAL");

    private String tagName;

    LimitState(String tagNameArg)
    {
        tagName = tagNameArg;
    }

    public String getTagName()
    {
        return tagName;
    }

}
