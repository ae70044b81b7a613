/*
 * Stand-in for afinal's FinalBitmap (net.tsz.afinal), which no registry serves: the app uses it only
 * as the type of two fields that nothing sets or reads.
 */
package net.tsz.afinal;

public class FinalBitmap {
}
