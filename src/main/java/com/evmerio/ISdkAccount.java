/*
 * An account identified only by its uid string.
 */
package com.evmerio;

/**
 * 用户账号
 */
public interface ISdkAccount
{

	String getUid();

}
