/*
 * Empty result type for SendTask; it carries no data.
 */
package com.mz.jix.report;

class Result
{

}
