// Stand-in for the PecosCore library's TextFieldInt, written from its callers in this program: a text field that holds an integer.
package com.PecosCore.Windows.Parameter;

import javax.swing.JTextField;

public class TextFieldInt extends JTextField
{
}
