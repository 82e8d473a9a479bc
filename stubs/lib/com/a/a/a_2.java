/*
 * Stand-in for the crash reporter's kit (shrunk name com.a.a.a_2), which is not rebuilt here: it
 * holds nothing.
 */
package com.a.a;

public class a_2 {
}
