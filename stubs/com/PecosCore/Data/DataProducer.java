// Stand-in for the PecosCore library's DataProducer (a task that produces data sets, such as a shot sequence), written from its callers in this program.
package com.PecosCore.Data;

public interface DataProducer<T>
{
}
