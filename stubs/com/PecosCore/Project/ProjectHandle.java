// Stand-in for the PecosCore library's ProjectHandle (a handle on a project being created), written from its callers in this program.
package com.PecosCore.Project;

public class ProjectHandle
{
}
