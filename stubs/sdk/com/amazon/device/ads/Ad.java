// Stand-in for the Amazon Mobile Ads SDK's Ad interface.
package com.amazon.device.ads;

public interface Ad {
}
