/*
 * Declares an empty class with no fields or methods.
 */
package com.evnevo.citylineapps;

public class EventTicketPreviewTransactionActivity {
}
