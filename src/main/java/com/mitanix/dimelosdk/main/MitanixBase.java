/*
 * Empty abstract base class; it declares no fields or methods.
 */
package com.mitanix.dimelosdk.main;

public abstract class MitanixBase {

}
