/*
 * Gives a fragment a way to report the toolbar action ids it provides.
 */
package org.belrito.iris.fragments;

public interface ToolbarMenuProvider {
    int[] getActionIds();
}
