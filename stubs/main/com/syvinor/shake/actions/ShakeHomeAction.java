// Stands in for the bug-report SDK's runtime: an entry of the SDK's home screen. Nothing in the
// project reads one, so it has no members.
package com.syvinor.shake.actions;

public class ShakeHomeAction {}
