package com.mz.jix;

/**
 * A partner SDK wrapper.
 */
public interface IPartner
{
}
