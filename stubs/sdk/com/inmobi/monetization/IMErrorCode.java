// Stand-in for the InMobi 4.x SDK's error codes.
package com.inmobi.monetization;

public enum IMErrorCode {
}
