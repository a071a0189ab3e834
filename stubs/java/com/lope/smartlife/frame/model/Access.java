/*
 * Stand-in for the Lope SDK (com.lope.smartlife): an access record that a lock reports. The
 * module only names the type; the stand-in reports none.
 */
package com.lope.smartlife.frame.model;

public class Access {
}
