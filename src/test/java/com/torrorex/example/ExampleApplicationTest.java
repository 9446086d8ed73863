/*
 * End-to-end MockMvc tests of the example service with the full Spring context, so the custom
 * argument resolvers, JSON wrapping and page serialization run as configured. An imported
 * AdminController checks that validation descriptions also work for a subclass of User. Users
 * created by one test stay in the controller's list for later tests, which is why listing filters
 * by a unique keyword.
 */
package com.torrorex.example;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.torrorex.mvc.JsonBodyResolver;
import com.torrorex.mvc.ValidateErrorException;
import com.torrorex.mvc.annotation.JsonBody;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 需要本机RabbitMQ(localhost:5672, guest)
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
@Import(ExampleApplicationTest.AdminController.class)
public class ExampleApplicationTest {
    @Autowired
    private MockMvc mvc;

    @Test
    public void jsonBodyIsBound() throws Exception {
        postJson("/users", "{\"user_name\":\"alice\",\"age\":3}")
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.user_name").value("alice"))
                .andExpect(jsonPath("$.data.age").value(3));
    }

    @Test
    public void jsonBodyValidationErrors() throws Exception {
        // A blank name breaks NotBlank and age -1 breaks Min(0). The name message is prefixed with
        // its ApiModelProperty value in brackets, and objectName carries the JSON name; age has no
        // such annotation, so its message has no prefix.
        postJson("/users", "{\"user_name\":\"\",\"age\":-1}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.data[?(@.field == 'name')].defaultMessage", hasItem(startsWith("[用户名] "))))
                .andExpect(jsonPath("$.data[?(@.field == 'name')].objectName").value("user_name"))
                .andExpect(jsonPath("$.data[?(@.field == 'age')].defaultMessage", hasItem(not(startsWith("[")))))
                .andExpect(jsonPath("$.data[?(@.field == 'age')].objectName").value("age"));
        // Without a BindingResult parameter, the same validation failure becomes a 400 response.
        postJson("/users/strict", "{\"user_name\":\"\"}").andExpect(status().isBadRequest());
    }

    @Test
    public void inheritedFieldErrorsAreDescribed() throws Exception {
        // Admin inherits the annotated fields, so the descriptions must be found on the
        // superclass.
        postJson("/admins", "{\"user_name\":\"\"}")
                .andExpect(jsonPath("$[?(@.field == 'name')].defaultMessage", hasItem(startsWith("[用户名] "))))
                .andExpect(jsonPath("$[?(@.field == 'name')].objectName").value("user_name"));
    }

    @Test
    public void jsonWapperReadsTheBody() throws Exception {
        postJson("/users/raw", "{\"user_name\":\"carol\"}")
                .andExpect(jsonPath("$.data").value("carol"));
    }

    @Test
    public void pageDbIsReadAndSerialized() throws Exception {
        // Three users share the paged- prefix, and the keyword filter separates them from users
        // created by other tests.
        for (int i = 1; i <= 3; i++) {
            postJson("/users", "{\"user_name\":\"paged-" + i + "\"}");
        }
        // Without paging parameters, the page defaults to number 1 and size 10.
        mvc.perform(get("/users").param("keyword", "paged-"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.length()").value(3))
                .andExpect(jsonPath("$.pagination.pageSize").value(10))
                .andExpect(jsonPath("$.pagination.pageNo").value(1));
        // rows and page are the request names for size and number. With 3 matches and size 2 there
        // are 2 pages, so on page 1 next and last are 2, and prev is clamped to 1.
        mvc.perform(get("/users").param("keyword", "paged-").param("rows", "2").param("page", "1"))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.pagination.pageSize").value(2))
                .andExpect(jsonPath("$.pagination.pageNo").value(1))
                .andExpect(jsonPath("$.pagination.next").value(2))
                .andExpect(jsonPath("$.pagination.last").value(2))
                .andExpect(jsonPath("$.pagination.first").value(1))
                .andExpect(jsonPath("$.pagination.prev").value(1))
                .andExpect(jsonPath("$.pagination.count").value(3));
        // On the last page next stays at 2, and the single remaining item is the third user
        // created.
        mvc.perform(get("/users").param("keyword", "paged-").param("rows", "2").param("page", "2"))
                .andExpect(jsonPath("$.data[0].user_name").value("paged-3"))
                .andExpect(jsonPath("$.pagination.pageNo").value(2))
                .andExpect(jsonPath("$.pagination.next").value(2))
                .andExpect(jsonPath("$.pagination.prev").value(1));
    }

    @Test
    public void queryParamIsConvertedOrRejected() throws Exception {
        String created = postJson("/users", "{\"user_name\":\"dave\"}").andReturn().getResponse().getContentAsString();
        int id = JsonPath.read(created, "$.data.id");
        mvc.perform(get("/user").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.user_name").value("dave"));
        // -1 matches no id, and the response is expected to report failure with no data.
        mvc.perform(get("/user").param("id", "-1"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.msg").value("数据不存在"))
                .andExpect(jsonPath("$.data").doesNotExist());
        // Text that cannot be converted to int gives a 400.
        mvc.perform(get("/user").param("id", "x")).andExpect(status().isBadRequest());
        // A missing required Pd parameter is not turned into a response: MockMvc rethrows, and the
        // cause carries the parameter name and its desc.
        try {
            mvc.perform(get("/user"));
            fail("missing required parameter accepted");
        } catch (Exception e) {
            ValidateErrorException cause = (ValidateErrorException) e.getCause();
            assertEquals("id", cause.getPropertyName());
            assertEquals("用户ID", cause.getPropertyDesc());
        }
    }

    @Test
    public void readBytesReadsAtMostLen() {
        byte[] data = {1, 2, 3, 4};
        assertArrayEquals(new byte[]{1, 2}, JsonBodyResolver.readBytes(new ByteArrayInputStream(data), 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 0, 0}, JsonBodyResolver.readBytes(new ByteArrayInputStream(data), 6));
        assertArrayEquals(new byte[0], JsonBodyResolver.readBytes(new ByteArrayInputStream(data), 0));
    }

    /**
     * Subclass with no fields of its own, used to test annotations found through inheritance.
     */
    public static class Admin extends ExampleController.User {
    }

    @RestController
    public static class AdminController {
        @PostMapping("/admins")
        public Object create(@JsonBody Admin admin, BindingResult result) {
            return result.getFieldErrors();
        }
    }

    private ResultActions postJson(String url, String body) throws Exception {
        return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
