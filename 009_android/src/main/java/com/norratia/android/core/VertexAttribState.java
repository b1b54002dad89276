package com.norratia.android.core;

final class VertexAttribState {
    boolean flag;
    int value;

    VertexAttribState() {
    }
}
