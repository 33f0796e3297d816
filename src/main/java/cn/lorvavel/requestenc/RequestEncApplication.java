/*
 * Boots the Spring application, scanning this package and its subpackages for the controller and
 * the other components of the demo.
 */
package cn.lorvavel.requestenc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RequestEncApplication {

    public static void main(String[] args) {
        SpringApplication.run(RequestEncApplication.class, args);
    }
}
