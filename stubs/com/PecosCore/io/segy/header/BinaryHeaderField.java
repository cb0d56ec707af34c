// Stand-in for the PecosCore library's BinaryHeaderField (where each field of the SEG-Y rev 1 400-byte binary header sits), written from its callers in this program.
package com.PecosCore.io.segy.header;

public enum BinaryHeaderField
{
	JobID(0), LineNumber(4), ReelNumber(8), EnsembleTraceCount(12), EnsembleTraceCountAuxiliary(14),
	SampleIntervalMicro(16), SampleIntervalMicroOriginal(18), SamplesPerTrace(20), SamplesPerTraceOriginal(22),
	FormatCode(24), TracesPerEnsembleExpected(26), Units(54);

	// From the start of the binary header (file byte 3201).
	public final int ByteOffset;

	BinaryHeaderField(int byteOffset)
	{
		this.ByteOffset = byteOffset;
	}
}
