// Stand-in for the IDE host (platform UI): the text of a file being edited
package com.intellij.openapi.editor;

public interface Document {
  String getText();

  CharSequence getCharsSequence();

  int getTextLength();

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void setText(CharSequence text);
}
