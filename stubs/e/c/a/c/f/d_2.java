/*
 * Stand-in for the completion listener of a Firebase task, under the name the code uses.
 */
package e.c.a.c.f;

public interface d_2<T> {
    void a(i_2<T> task);
}
