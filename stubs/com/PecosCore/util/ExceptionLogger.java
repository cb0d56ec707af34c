// Stand-in for the PecosCore library's ExceptionLogger (something that records exceptions), written from its callers in this program.
package com.PecosCore.util;

public interface ExceptionLogger
{
	void logException(Exception e);
}
