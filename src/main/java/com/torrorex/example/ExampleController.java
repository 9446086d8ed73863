/*
 * In-memory user REST endpoints that create users (with or without collected validation errors),
 * read raw JSON, list users with a keyword filter and paging, and fetch one by id. New users go
 * through the synchronized store method, while reads stream the copy-on-write list without
 * locking.
 */
package com.torrorex.example;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrorex.mvc.Model;
import com.torrorex.mvc.ModelOps;
import com.torrorex.mvc.ModelPage;
import com.torrorex.mvc.annotation.JsonBody;
import com.torrorex.mvc.annotation.Pd;
import com.torrorex.mybatis.PageDb;
import com.torrorex.platform.JsonWapper;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口：内存中的用户列表
 */
@RestController
public class ExampleController {
    /**
     * Copy-on-write, so unlocked reads iterate a stable snapshot while store appends.
     */
    private final List<User> users = new CopyOnWriteArrayList<>();

    @Data
    public static class User {
        private int id;
        @NotBlank
        @ApiModelProperty(value = "用户名")
        @JsonProperty("user_name")
        private String name;
        @Min(0)
        private Integer age;
    }

    @PostMapping("/users")
    public Model<?> create(@JsonBody User user, BindingResult result) {
        // Because a BindingResult follows the body, validation failures arrive here. They come
        // back as a failed Model carrying the first message and all field errors.
        if (result.hasErrors()) {
            return ModelOps.newFail(result.getFieldErrors().get(0).getDefaultMessage(), result.getFieldErrors());
        }
        return Model.newSuccess(store(user));
    }

    @PostMapping("/users/strict")
    public Model<User> createStrict(@JsonBody User user) {
        return Model.newSuccess(store(user));
    }

    @PostMapping("/users/raw")
    public Model<Object> raw(JsonWapper json) {
        return Model.newSuccess(json.get("user_name"));
    }

    @GetMapping("/users")
    public ModelPage<List<User>> list(PageDb page, @Pd(name = "keyword", required = false) String keyword) {
        List<User> matched = users.stream().filter(u -> u.getName().contains(keyword)).collect(Collectors.toList());
        // Total counts all matches before slicing. Offset is (page - 1) × size: with size 2, page
        // 2 skips 2 of 3 matches and returns the third.
        page.setTotal(matched.size());
        return ModelPage.newSuccess(page, matched.stream()
                .skip(page.offset()).limit(page.getSize()).collect(Collectors.toList()));
    }

    @GetMapping("/user")
    public Model<User> get(@Pd(name = "id", desc = "用户ID") int id) {
        return Model.newSuccess(users.stream().filter(u -> u.getId() == id).findFirst().orElse(null));
    }

    /**
     * synchronized so two creates cannot read the same size and share an id; ids follow insertion
     * order, so the third stored user gets id 3.
     */
    private synchronized User store(User user) {
        user.setId(users.size() + 1);
        users.add(user);
        return user;
    }
}
