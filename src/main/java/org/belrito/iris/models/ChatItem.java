/*
 * Marker type with no members; implementers share only the type.
 */
package org.belrito.iris.models;

public interface ChatItem {
}
