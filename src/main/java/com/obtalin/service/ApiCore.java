/*
 * Empty interface with no methods; ApiCoreWrap is its only shown implementer.
 */
package com.obtalin.service;

public abstract interface ApiCore
{
}
