/*
 * The two server lifecycle transitions an event can report.
 */
package com.velnonex.ibis.server.lifecyle;

public enum IBISServerLifeCycleEventType
{
    SHUT_DOWN, START_UP

}
