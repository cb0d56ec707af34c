// Stand-in for the PecosCore library's Model (marks a class that holds model data), written from its callers in this program.
package com.PecosCore.model;

public interface Model
{
}
