/*
 * Binder implementing ApiCore that adds no members; AppService returns it from onBind.
 */
package com.obtalin.service;

import android.os.Binder;

public class ApiCoreWrap extends Binder implements ApiCore 
{
}
