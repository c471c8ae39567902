/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelrerex.pro.server.impl;

public class AppCreateReportServer{
}
