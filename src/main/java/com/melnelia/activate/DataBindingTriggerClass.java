/*
 * Declares an empty public class with no fields or methods.
 */
package com.melnelia.activate;

public class DataBindingTriggerClass
{
}
