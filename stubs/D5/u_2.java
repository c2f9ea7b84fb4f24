// Stand-in for React Native's ReactApplication (minified D5.u_2): the application that owns the React host.
package D5;

public interface u_2 {
    K_2 a();

    w_2 b();
}
