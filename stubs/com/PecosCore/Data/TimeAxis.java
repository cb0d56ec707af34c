// Stand-in for the PecosCore library's TimeAxis, written from its callers in this program.
package com.PecosCore.Data;

public class TimeAxis {
}
