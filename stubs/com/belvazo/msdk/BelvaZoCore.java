/*
 * Stand-in for the aggregator host's core (not part of this project).
 */
package com.belvazo.msdk;

public class BelvaZoCore extends BaseBelvaZoCore {
}
