// Stand-in for the PecosCore library's SampleSeries, written from its callers in this program.
package com.PecosCore.Data;

public class SampleSeries {
}
