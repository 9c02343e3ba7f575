/*
 * Direction of a transfer: either UPLOAD or DOWNLOAD.
 */
package com.alsavex.messenger.social;

public enum TransferType {UPLOAD, DOWNLOAD}
