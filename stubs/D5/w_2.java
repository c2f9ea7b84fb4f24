// Stand-in for React Native's ReactHost (minified D5.w_2); here the ReactNativeHost (K_2) is the host.
package D5;

public interface w_2 {
}
