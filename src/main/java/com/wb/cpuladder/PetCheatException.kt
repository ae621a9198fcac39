package com.wb.cpuladder

/** 宠物相关操作的错误。 */
class PetCheatException(message: String) : Exception(message)
