package com.norratia.android.core;

final class IntHolder {
    int value;

    IntHolder() {
    }
}
