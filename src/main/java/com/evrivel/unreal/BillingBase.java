/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.evrivel.unreal;

public abstract class BillingBase
{
}
