	.text
	.global _start
_start:
	addi r2, r0, 5
loop:
	addi r2, r2, 1
	br loop
