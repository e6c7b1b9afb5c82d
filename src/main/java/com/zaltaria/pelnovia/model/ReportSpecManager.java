package com.zaltaria.pelnovia.model;

/**
 * Keeps the stored report specifications of a book. Only named as a field type so far.
 */
public class ReportSpecManager {
}
