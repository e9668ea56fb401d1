/*
 * Part of com.dalnedor.android.namirialfea of the first commit, written from its callers (a
 * stand-in for the vendor SDK's class). The base of the signature kinds; the callers use nothing
 * of it.
 */
package com.dalnedor.android.namirialfea;

abstract class SignatureBase
{
}
