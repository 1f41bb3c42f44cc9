// Stand-in for the Maps SDK's UiSettings: the eight switches the app sets, kept by letter.
package com.google.android.gms.maps;

import java.util.TreeMap;

public class UiSettings {
    public final TreeMap<Character, Boolean> switches = new TreeMap<>();

    public void a(boolean on) { switches.put('a', on); }
    public void b(boolean on) { switches.put('b', on); }
    public void c(boolean on) { switches.put('c', on); }
    public void d(boolean on) { switches.put('d', on); }
    public void e(boolean on) { switches.put('e', on); }
    public void f(boolean on) { switches.put('f', on); }
    public void g(boolean on) { switches.put('g', on); }
    public void h(boolean on) { switches.put('h', on); }
}
