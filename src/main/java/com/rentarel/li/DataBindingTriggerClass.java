/*
 * An empty public class with no fields or methods.
 */
package com.rentarel.li;

public class DataBindingTriggerClass {
}
