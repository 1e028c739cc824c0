/*
 * Carries the username and password of a login request; validation rejects either one when blank.
 */
package io.github.belnorex.monitor.starter.dto.param;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 登录参数
 */
@Data
public class LoginParam {

	@NotBlank(message = "username不能为空")
	private String username;

	@NotBlank(message = "password不能为空")
	private String password;
}
